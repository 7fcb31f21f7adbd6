/*
 * An empty screen; every lifecycle step it has comes from ActivityBase.
 */
package com.lorsalix.myreader.Act;

public class ActFeedback extends ActivityBase
{
}
