package com.lannerel.myapp;

/**
 * Closes the progress dialog (dialog 3) when it was shown with no track to look up.
 */
final class DismissTrackInfoRunnable implements Runnable {
    private final Audio453074 outer;

    DismissTrackInfoRunnable(Audio453074 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
    }
}
