package com.branerix.gwtui.server.oauth;

/**
 * The time source of the OAuth checks, in seconds since the epoch.
 */
interface Clock {
    long getTime();
}
