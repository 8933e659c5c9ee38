package app.touch

/**
 * Something that hands on touch input.
 */
interface TouchSource
