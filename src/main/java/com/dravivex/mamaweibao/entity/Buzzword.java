/*
 * Declares an empty entity class with no fields or methods.
 */
package com.dravivex.mamaweibao.entity;

public class Buzzword {
}
