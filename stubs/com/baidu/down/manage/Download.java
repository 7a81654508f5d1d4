/*
 * Stand-in for the download SDK's download record, which no registry serves: the fields the app
 * reads, as the download service fills them.
 */
package com.baidu.down.manage;

public class Download {
    /** The service's id of the download. */
    public long id;
    /** The caller's key of the download; the app uses the package name. */
    public String userKey;
    /** The folder the file is downloaded into. */
    public String realDownloadDir;
    public String fileName;
    /** The caller's JSON handed in when the download was started. */
    public String fromParam;
}
