/*
 * A mutable pair of a network's tag id and the URL its ads are requested from; the tests pass a
 * null URL.
 */
package com.torroza.android.rules;

/**
 * An ad network's tag.
 */
public class AdTag
{
    public String tagId;
    public String adRequestUrl;

    public AdTag(String tagId, String adRequestUrl)
    {
        this.tagId = tagId;
        this.adRequestUrl = adRequestUrl;
    }
}
