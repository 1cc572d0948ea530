/*
 * A title and path pair, both empty strings by default; Audio.setSource copies the title.
 */
package com.lordavia.audiofitplus.entiy;

public class AudioSource {
    public String title="";
    public String path="";
}
