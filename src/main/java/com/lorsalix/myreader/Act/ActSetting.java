/*
 * Declares nothing itself and relies on ActivityBase's resume and pause hooks.
 */
package com.lorsalix.myreader.Act;

public class ActSetting extends ActivityBase
{
}
