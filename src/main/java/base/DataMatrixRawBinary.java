/*
 * Declares an empty class in package base, with no fields or methods.
 */
package base;

public class DataMatrixRawBinary {

}
