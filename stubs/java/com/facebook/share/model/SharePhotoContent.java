// Stand-in for the Facebook SDK's SharePhotoContent (outside code that can't be had here): the photos to share.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent {
    private final List<SharePhoto> mPhotos;

    private SharePhotoContent(List<SharePhoto> photos) {
        mPhotos = photos;
    }

    public List<SharePhoto> getPhotos() {
        return mPhotos;
    }

    public static final class Builder {
        private final List<SharePhoto> mPhotos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            mPhotos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<>(mPhotos));
        }
    }
}
