/*
 * Stand-in for the client-update SDK's download states (no registry serves the SDK).
 */
package com.baidu.clientupdate.download;

public enum DownloadState {
    DOWNLOADING,
    PAUSE,
    CANCEL
}
