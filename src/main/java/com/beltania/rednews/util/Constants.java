/*
 * Holds the server's base URL; request paths are appended to it.
 */
package com.beltania.rednews.util;

/**
 * Server address. Not final: SplashActivity switches it, and tests point it at a local server.
 */
public class Constants {
    public static String BASE_URL = "http://news-server.example/kuaibao/";
}
