/*
 * Parcelable value holding one video's id, title, description, thumbnail URL and publish time.
 * getListFromResource turns a Gson-read search reply into beans. The parcel constructor reads the
 * five strings in the order writeToParcel writes them. Equality and hash use only the id.
 */
package com.valbetec.stream.music.model.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbetec.stream.music.model.SearchVideo;

import java.util.ArrayList;

public class VideoBean implements Parcelable {
    private String videoId;
    private String videoTitle;
    private String videoDescript;
    private String videoThumb;
    private String publishedAt;

    public VideoBean(String videoId, String videoTitle, String videoDescript, String videoThumb, String publishedAt) {
        this.videoId = videoId;
        this.videoTitle = videoTitle;
        this.videoDescript = videoDescript;
        this.videoThumb = videoThumb;
        this.publishedAt = publishedAt;
    }

    protected VideoBean(Parcel in) {
        // The order must match writeToParcel exactly; parcelled strings carry no names, so
        // swapping two reads would silently mix up fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<VideoBean> CREATOR = new Creator<VideoBean>() {
        @Override
        public VideoBean createFromParcel(Parcel in) {
            return new VideoBean(in);
        }

        @Override
        public VideoBean[] newArray(int size) {
            return new VideoBean[size];
        }
    };

    public static ArrayList<VideoBean> getListFromResource(SearchVideo searchVideo) {
        ArrayList<VideoBean> videos = new ArrayList<>();
        // A reply without items gives an empty list, not null.
        if (searchVideo.items != null) {
            for (SearchVideo.Item item : searchVideo.items) {
                SearchVideo.Snippet snippet = item.snippet;
                // The thumbnail is null when thumbnails or the medium size is missing. Each item
                // must still have an id and a snippet, or this loop throws NullPointerException.
                String thumb = snippet.thumbnails != null && snippet.thumbnails.medium != null
                        ? snippet.thumbnails.medium.url : null;
                videos.add(new VideoBean(item.id.videoId, snippet.title, snippet.description, thumb, snippet.publishedAt));
            }
        }
        return videos;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoDescript() {
        return videoDescript;
    }

    public String getVideoThumb() {
        return videoThumb;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    /**
     * Two beans are the same video when their ids match; the queue meets parcelled copies.
     */
    @Override
    public boolean equals(Object other) {
        // Title, description and the other fields are ignored, so two beans with the same id but
        // different titles are equal.
        return other instanceof VideoBean && videoId != null && videoId.equals(((VideoBean) other).videoId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the same id gives the same hash, and a null id hashes to 0.
        return videoId == null ? 0 : videoId.hashCode();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order in the parcel constructor.
        dest.writeString(videoId);
        dest.writeString(videoTitle);
        dest.writeString(videoDescript);
        dest.writeString(videoThumb);
        dest.writeString(publishedAt);
    }
}
