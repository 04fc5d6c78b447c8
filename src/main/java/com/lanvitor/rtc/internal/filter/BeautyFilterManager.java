package com.lanvitor.rtc.internal.filter;

/**
 * The beauty filter that the engine hands to its capture proxy as the local render callback.
 * The app captures and renders itself, so no filter runs here.
 */
public class BeautyFilterManager {
}
