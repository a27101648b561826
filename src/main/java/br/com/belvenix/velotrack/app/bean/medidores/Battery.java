package br.com.belvenix.velotrack.app.bean.medidores;

/**
 * One reading of a vehicle's battery array. TaskCustomizador only names it as its result type.
 */
public class Battery {
}
