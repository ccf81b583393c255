/*
 * Picks the mode from the first argument alone; the whole array, flag included, goes to whichever
 * mode runs.
 */
package com.renrotor.dns_changer;

import com.renrotor.dns_changer.windows.DnsHelper;

/** The start class: the elevated DNS helper when its flag comes first, otherwise the app. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals(DnsHelper.FLAG)) {
            // Exiting with the helper's code keeps the app from launching after it.
            System.exit(DnsHelper.run(args));
        }
        Application.launch(Application.class, args);
    }
}
