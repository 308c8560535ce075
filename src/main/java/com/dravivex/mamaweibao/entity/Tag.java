package com.dravivex.mamaweibao.entity;

/**
 * An article tag; only listed by TagWapper.
 */
public class Tag {
}
