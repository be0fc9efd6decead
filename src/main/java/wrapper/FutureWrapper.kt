package wrapper

class FutureWrapper(@JvmField val completer: Any?)
