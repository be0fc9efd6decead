/*
 * Holds the completion subject for a transition's state.
 */
package transition

import concurrent.CompleterSubject

class TransitionHolder(@JvmField val transitionState: CompleterSubject)
