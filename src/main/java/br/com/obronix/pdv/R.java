package br.com.obronix.pdv;

public final class R {

    public static final class string {
        public static final int iuji_url = 2130903040;
    }

    public static final class raw {
        public static final int iuji_fechar = 2130837504;
        public static final int iuji_iniciar = 2130837505;
        public static final int iuji_pagamento = 2130837506;
        public static final int iuji_venda = 2130837507;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130771968;
    }
}
