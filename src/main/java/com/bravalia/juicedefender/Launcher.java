package com.bravalia.juicedefender;

/**
 * The settings screen as the status notification opens it for the free edition.
 */
public class Launcher extends Main {
}
