/*
 * Declares no members; its resume and pause handling come from ActivityBase.
 */
package com.lorsalix.myreader.Act;

public class ActBookSearch extends ActivityBase
{
}
