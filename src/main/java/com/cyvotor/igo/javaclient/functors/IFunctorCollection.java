package com.cyvotor.igo.javaclient.functors;

public interface IFunctorCollection {
	/**
	 * Registers this collection's functors with the engine by name.
	 */
	void registerFunctors();
}
