package org.pjsip.pjsua2;

/*
 * Stand-in for the native pjsua2 binding (the SWIG-generated Java classes over pjproject's
 * libpjsua2), which is built from the pjproject sources and is not served by Maven Central.
 * Only the classes and members the app calls are here. There is no SIP stack behind them: every
 * call reports "not connected" with no media, and placing or answering a call fails.
 */
public class AudioMedia extends Media {

    /** Returns the media as audio media, or null where there is no media. */
    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        throw new Exception("No media: the native pjsua2 library is not in this build");
    }
}
