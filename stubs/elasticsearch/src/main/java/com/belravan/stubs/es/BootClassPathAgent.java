/*
 * Java agent for the Elasticsearch 1.7.6 stand-in (node and TransportClient) on JDK 9+.
 * Why: the static initializer of org.elasticsearch.monitor.jvm.JvmInfo calls
 * RuntimeMXBean.getBootClassPath(), which throws UnsupportedOperationException on JDK 9+,
 * so neither the 1.7.6 node nor its TransportClient can start on JDK 17.
 * What: in that one class only, the call is replaced by POP + LDC "" (the boot class path
 * reads as ""). Nothing else of Elasticsearch is rewritten. Use: java -javaagent:es-agent.jar ...
 */
package com.belravan.stubs.es;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import org.objectweb.asm.*;

public final class BootClassPathAgent {
    public static void premain(String args, Instrumentation inst) {
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader l, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
                if (!"org/elasticsearch/monitor/jvm/JvmInfo".equals(name)) return null;
                ClassWriter cw = new ClassWriter(0);
                new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, cw) {
                    @Override
                    public MethodVisitor visitMethod(int acc, String n, String desc, String sig, String[] ex) {
                        return new MethodVisitor(Opcodes.ASM9, super.visitMethod(acc, n, desc, sig, ex)) {
                            @Override
                            public void visitMethodInsn(int op, String owner, String mn, String md, boolean itf) {
                                if (op == Opcodes.INVOKEINTERFACE && "java/lang/management/RuntimeMXBean".equals(owner)
                                        && "getBootClassPath".equals(mn)) {
                                    super.visitInsn(Opcodes.POP);
                                    super.visitLdcInsn("");
                                } else {
                                    super.visitMethodInsn(op, owner, mn, md, itf);
                                }
                            }
                        };
                    }
                }, 0);
                return cw.toByteArray();
            }
        });
    }
}
