/*
 * Empty final class with no members, state or behaviour.
 */
package com.seltatra.commons.activity;

public final class ActivityMarker {
}
