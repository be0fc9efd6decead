// Stand-in for the lifecycle library's saved-state-handles view model, which holds nothing here.
package androidx.lifecycle

class SavedStateHandlesVM : ViewModel()
