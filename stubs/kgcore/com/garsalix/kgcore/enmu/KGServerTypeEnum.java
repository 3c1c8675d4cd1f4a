/*
 * Stand-in for KGServerTypeEnum of the maker's kgcore client library, the kind of seal server
 * that KGElectronicSeal talks to. The project names none of its values, so none is written here;
 * the stub server is the only seal server. Left out of the built jar.
 */
package com.garsalix.kgcore.enmu;

public enum KGServerTypeEnum {
}
