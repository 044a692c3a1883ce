package com.torroza.android;

/**
 * Switches the ads of one view.
 */
public class TorrozaAdSwitcher
{
}
