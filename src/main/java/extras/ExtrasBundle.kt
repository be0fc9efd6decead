/*
 * An empty extras type passed to view model factory create calls.
 */
package extras

class ExtrasBundle
