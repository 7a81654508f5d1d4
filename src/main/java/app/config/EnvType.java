/*
 * Lists the two server environments that ExperimentManager.setEnvironment forwards to
 * ServerEnvironment.
 */
package app.config;

/**
 * 环境类型
 */
public enum EnvType {
      QA,
      ONLINE
}
