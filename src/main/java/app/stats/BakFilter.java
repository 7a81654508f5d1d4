/*
 * Accepts only non-empty names whose extension, as FileUtils reports it, equals "bak" exactly, so
 * case matters.
 */
package app.stats;

import android.text.TextUtils;

import app.util.FileUtils;

public class BakFilter
  implements Filter
{
  @Override
  public boolean accept(String name)
  {
    return (!TextUtils.isEmpty(name)) && (FileUtils.getFileExtension(name).equals("bak"));
  }
}
