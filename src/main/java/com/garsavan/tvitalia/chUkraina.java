package com.garsavan.tvitalia;

/**
 * Channel list read by menu.LoadList: three parallel arrays of one length, joined by index.
 */
public class chUkraina {

    // The stream and logo server; a run can point it at its own machine.
    static String server = "http://tv.example.org";

    static final String[] ids = {"rai1", "rai2", "rai3", "canale5", "italia1", "la7"};

    String[] names() {
        return new String[]{"Rai Uno", "Rai Due", "Rai Tre", "Canale 5", "Italia 1", "La7"};
    }

    String[] urls() {
        String[] urls = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            urls[i] = server + "/" + ids[i] + "/index.m3u8";
        }
        return urls;
    }

    // The last channel has no logo: its row shows the launcher icon.
    String[] images() {
        String[] images = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            images[i] = i == ids.length - 1 ? "" : server + "/" + ids[i] + "/logo.png";
        }
        return images;
    }
}
