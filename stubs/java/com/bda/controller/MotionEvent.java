// Stand-in for the MOGA game pad's MotionEvent (see Controller: no pad is connected).
package com.bda.controller;

/** A pad's stick movement; the screens read none of it */
public class MotionEvent
{
}
