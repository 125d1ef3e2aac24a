/*
 * Describes a class by its name and is also a type container and an annotated element.
 */
package unnamed

interface ClassDescriptor<T> : TypeContainer, Annotated {
    val name: String
}
