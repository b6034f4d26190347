/*
 * Declares an empty final class with no members.
 */
package com.caltavia.ttplugins.privacysettings.consent;

public final class ConsentUtils { }
