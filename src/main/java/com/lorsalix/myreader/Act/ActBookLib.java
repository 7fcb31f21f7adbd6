/*
 * An empty screen that inherits all of its behaviour from ActivityBase.
 */
package com.lorsalix.myreader.Act;

public class ActBookLib extends ActivityBase
{
}
