package com.bravalia.juicedefender;

/**
 * The settings screen as the status notification opens it for the Plus edition.
 */
public class LauncherPlus extends Main {
}
