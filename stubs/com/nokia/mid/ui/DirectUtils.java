/*
 * Stand-in for the Nokia UI API's DirectUtils, a device vendor's API that no
 * package registry serves. It holds only the member that Sbrf calls.
 * MIDP's mutable images hold no alpha, so the fill colour asked for is not
 * drawn: the image keeps its blank background.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static Image createImage(int width, int height, int argb) {
        return Image.createImage(width, height);
    }
}
