/*
 * A plain pair of double coordinates, x and y, with no behaviour.
 */
package com.gallanex.app.camera360;

class Point2D{
   double x;
   double y;
}
