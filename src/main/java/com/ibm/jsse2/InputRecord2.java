/*
 * Declares an empty package-private class with no members.
 */
package com.ibm.jsse2;

class InputRecord2 {
}
