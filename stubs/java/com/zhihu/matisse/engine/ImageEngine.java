package com.zhihu.matisse.engine;

/**
 * Stand-in for Matisse's thumbnail loader type; the system picker draws its own thumbnails.
 */
public interface ImageEngine {
}
