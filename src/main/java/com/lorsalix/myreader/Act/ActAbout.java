/*
 * An empty screen whose only behaviour is ActivityBase's resume and pause handling.
 */
package com.lorsalix.myreader.Act;

public class ActAbout extends ActivityBase
{
}
