/*
 * Generic envelope that Gson fills for every answer, parameterised by the type of its data.
 */
package cube.data.model.common;

/**
 * The server's answer: its state, and the data when the state code is 200.
 */
public class ResultData<T> {

    public State state;

    public T data;

    public static class State {

        public int code;

        public String desc;
    }
}
