// Stand-in for the Facebook Android SDK: ShareContent, the common type of the contents a share can carry.
package com.facebook.share.model;

public abstract class ShareContent {
    ShareContent() {
    }
}
