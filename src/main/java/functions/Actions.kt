package functions

typealias ZeroArgAction = () -> Unit

typealias OneArgAction = (Any?) -> Any?

typealias TwoArgAction = (Any?, Any?) -> Any?
