#!/bin/bash
# Sustituto: prepara el token por software de SoftHSM2 que reemplaza al token fisico.
# Crea el token "firmador" (PIN 1234, PIN de SO 5678) e importa la clave de jperez.
# Uso, desde la raiz del repo: bash stubs/softhsm.sh  (se puede correr de nuevo)
set -euo pipefail

export SOFTHSM2_CONF="${SOFTHSM2_CONF:-/tmp/softhsm/softhsm2.conf}"
LIB="${SOFTHSM2_LIB:-/usr/lib/softhsm/libsofthsm2.so}"
DIR="$(dirname "$SOFTHSM2_CONF")"
P12=stubs/datos/1/certificados/jperez.p12

command -v softhsm2-util >/dev/null || { echo "Falta softhsm2 (apt-get install softhsm2)" >&2; exit 1; }
[ -f "$LIB" ] || { echo "No se encuentra $LIB" >&2; exit 1; }
[ -f "$P12" ] || { echo "No se encuentra $P12 (correr desde la raiz del repo)" >&2; exit 1; }

mkdir -p "$DIR/tokens"
if [ ! -f "$SOFTHSM2_CONF" ]; then
	printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$SOFTHSM2_CONF"
fi

# Borra los tokens viejos con la misma etiqueta
while softhsm2-util --show-slots | grep -qE '^ +Label: +firmador +$'; do
	softhsm2-util --delete-token --token firmador
done

# Java toma el primer slot de la lista: el token inicializado va antes que el slot libre,
# pero si hay otros tokens inicializados puede tocar uno de ellos.
otros=$(softhsm2-util --show-slots | grep -cE '^ +Serial number: +[0-9a-f]+' || true)
[ "$otros" -eq 0 ] || echo "Aviso: hay $otros token(s) mas en $DIR/tokens; Java sin slot configurado puede elegir otro." >&2

softhsm2-util --init-token --free --label firmador --pin 1234 --so-pin 5678

CFG=$(mktemp)
trap 'rm -f "$CFG"' EXIT
printf 'name=SoftHSM\nlibrary=%s\n' "$LIB" > "$CFG"
keytool -importkeystore -noprompt -srckeystore "$P12" -srcstoretype PKCS12 -srcstorepass 123456 \
	-destkeystore NONE -deststoretype PKCS11 -providerclass sun.security.pkcs11.SunPKCS11 \
	-providerarg "$CFG" -deststorepass 1234
keytool -list -storetype PKCS11 -keystore NONE -providerclass sun.security.pkcs11.SunPKCS11 \
	-providerarg "$CFG" -storepass 1234 | grep -i jperez
echo "Token listo. Usar: export SOFTHSM2_CONF=$SOFTHSM2_CONF"
