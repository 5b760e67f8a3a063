// Stand-in for the Facebook Android SDK: Sharer and its Result. Nothing can be posted here, so no Result is ever made.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        private Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
