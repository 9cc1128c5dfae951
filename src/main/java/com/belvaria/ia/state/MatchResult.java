/*
 * Mutable holder of three public int results, with no behaviour.
 */
package com.belvaria.ia.state;

public class MatchResult{
    public int edgeFactor;
    public int minNum;
    public int minIndex ;
 }
