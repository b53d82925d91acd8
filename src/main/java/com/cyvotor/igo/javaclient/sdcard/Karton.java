package com.cyvotor.igo.javaclient.sdcard;

import java.util.HashMap;

/**
 * One storage entry (a mount, a card or both merged) as named text values.
 */
public class Karton extends HashMap<String, String> {
}
