package com.sollario.infinity.components.rules;

/**
 * Evaluates the event and template rules, such as "(1 == 1) && (downloaded == default)", over
 * BigDecimal values. EvalEx gives ==, &&, || and the comparisons, each yielding 1 for true and 0
 * for false; state names are bound with setVariable before eval().
 */
public class Expression extends com.udojava.evalex.Expression {

	/**
	 * Adds nothing to EvalEx; only the constructor is passed through.
	 */
	public Expression(String expression) {
		super(expression);
	}
}
