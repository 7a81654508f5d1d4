/*
 * Builds the flat map with isSuccess, resultCode and resultMsg keys, a shape the platform channel
 * codec can carry back to Dart as a map.
 */
package app.account;

import java.util.HashMap;

public class ResultMapper {
  public ResultMapper() {
  }

  public static HashMap toResultMap(boolean isSuccess, int resultCode, String resultMsg) {
    HashMap<String, Object> hashMap = new HashMap<>();
    hashMap.put("isSuccess", isSuccess);
    hashMap.put("resultCode", resultCode);
    hashMap.put("resultMsg", resultMsg);
    return hashMap;
  }
}
