/*
 * Adds nothing of its own; it runs just ActivityBase's resume and pause hooks.
 */
package com.lorsalix.myreader.Act;

public class ActBookInfo extends ActivityBase
{
}
