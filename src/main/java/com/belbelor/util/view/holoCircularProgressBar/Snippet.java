/*
 * Holds only an empty main method, so running it does nothing.
 */
package com.belbelor.util.view.holoCircularProgressBar;

public class Snippet {

    public static void main(String[] args) {
    }
}
