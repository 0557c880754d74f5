package com.evtarel.headtracker.math;

/**
 * Base of the drawable math types, such as Vector2f.
 */
public abstract class Renderable {
}
