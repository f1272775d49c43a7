/* Stand-in for the host's repackaged ASM: its names, for the library's own classes. */
package org.jetbrains.org.objectweb.asm

typealias ClassReader = org.objectweb.asm.ClassReader
typealias ClassVisitor = org.objectweb.asm.ClassVisitor
typealias ClassWriter = org.objectweb.asm.ClassWriter
typealias Label = org.objectweb.asm.Label
typealias MethodVisitor = org.objectweb.asm.MethodVisitor
typealias Opcodes = org.objectweb.asm.Opcodes
typealias Type = org.objectweb.asm.Type
