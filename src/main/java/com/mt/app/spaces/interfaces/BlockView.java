package com.mt.app.spaces.interfaces;

/**
 * Определяет размеры фрагмента, используемые в блоке
 */
public interface BlockView {
	
	/**
	 * A plain double; nothing here bounds its value.
	 */
	double getRatio();
	
}
