/*
 * Enumerates three replica kinds: Range, Hash and Replicated.
 */
package com.galbeno.monster.db;

public enum ReplicaType {
Range,Hash,Replicated}
