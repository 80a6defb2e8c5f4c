package com.bravalia.juicedefender;

/**
 * The settings screen as the status notification opens it for the Ultimate edition.
 */
public class LauncherUltimate extends Main {
}
