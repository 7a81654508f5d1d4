/*
 * Unchecked failure that a createService implementation may throw; SingletonService catches it.
 */
package d.a.service;

public class ServiceException extends RuntimeException
{
}
