/*
 * Constants only: two four-entry id arrays, a one-entry id array, and index constants into them.
 */
package d.a.res.ids;

/**
 * Attribute id arrays and the indices of their entries.
 */
public final class ResourceIds {
  /**
   * The MODE and TYPE constants pair up with equal values 0 to 3, so either family stays in bounds
   * for the four-entry arrays; DEFAULT_KIND, 0, is the only valid index into kindAttrIds.
   */
  public static final int THIRD_MODE = 2;
  public static final int THIRD_TYPE = 2;
  public static final int DEFAULT_KIND = 0;
  public static final int FIRST_MODE = 0;
  public static final int FIRST_TYPE = 0;
  public static final int FOURTH_MODE = 3;
  public static final int FOURTH_TYPE = 3;
  public static final int SECOND_MODE = 1;
  public static final int SECOND_TYPE = 1;

  public static final int[] attrIds = {
        2130903266,
        2130903267,
        2130903273,
        2130903274
    };

  public static final int[] modeAttrIds = {
        2130903268,
        2130903269,
        2130903270,
        2130903272
    };

  public static final int[] kindAttrIds = {
        2130903271
    };
}
