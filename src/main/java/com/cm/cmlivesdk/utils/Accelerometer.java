/*
 * Defines the four clockwise quarter-turn rotations as an enum, each constant carrying its angle
 * in degrees.
 */
package com.cm.cmlivesdk.utils;

public class Accelerometer {

    /**
     *    顺时针旋转角度的枚举.
     */
    public enum CLOCKWISE_ANGLE {
        Deg0(0),
        Deg90(90),
        Deg180(180),
        Deg270(270);
        /**
         * Rotation in degrees, clockwise: one of 0, 90, 180 or 270.
         */
        public int value;

        CLOCKWISE_ANGLE(int value) {
            this.value = value;
        }

        /**
         * Returns the same number as the public value field, e.g. 270 for Deg270.
         */
        public int getValue() {
            return value;
        }
    }
}
