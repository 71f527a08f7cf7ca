#!/usr/bin/env bash
# Stand-in for the CA and the installer: makes a complete sample root (BJCAROOT) in the folder it
# is given, with openssl and keytool. A test CA (SampleCA) and its CRL, the server containers of
# the sample configuration, each application's trust file, the configuration itself, and user
# certificates under sample/ for the certificate checks. No licence is made.
#   usage: bash stubs/make-sample-root.sh <folder>
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 <folder>" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
root=$1
pass=111111
uniqoid=1.2.86.11.7.1
export UNIQID=none
rm -rf "$root"
mkdir -p "$root/Cert" "$root/Trust/p7b" "$root/Trust/crl" "$root/sample"
root=$(cd "$root" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"

# a CA: key, self-signed certificate, and the files `openssl ca` keeps
make_ca() { # name subject
  mkdir -p "$1/new"; touch "$1/index.txt"; echo 1000 > "$1/serial"; echo 1000 > "$1/crlnumber"
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$1/key.pem" -out "$1/cert.pem" -days 3650 \
    -subj "$2" -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  cat > "$1/ca.cnf" <<CNF
[ca]
default_ca = this
[this]
dir = $work/$1
database = \$dir/index.txt
serial = \$dir/serial
crlnumber = \$dir/crlnumber
new_certs_dir = \$dir/new
certificate = \$dir/cert.pem
private_key = \$dir/key.pem
default_md = sha256
default_days = 3650
default_crl_days = 30
policy = any
unique_subject = no
[any]
countryName = optional
organizationName = optional
commonName = supplied
[server]
basicConstraints = CA:FALSE
keyUsage = critical,digitalSignature,nonRepudiation,keyEncipherment,dataEncipherment
extendedKeyUsage = critical,timeStamping
[user]
basicConstraints = CA:FALSE
keyUsage = critical,digitalSignature,keyEncipherment
$uniqoid = ASN1:UTF8String:\${ENV::UNIQID}
CNF
}

issue() { # ca name subject extensions -> name.pem, name.key.pem
  openssl req -newkey rsa:2048 -nodes -keyout "$2.key.pem" -out "$2.csr" -subj "$3" 2>/dev/null
  openssl ca -batch -config "$1/ca.cnf" -extensions "$4" -in "$2.csr" -out "$2.pem" -notext 2>/dev/null
}

der() { openssl x509 -in "$1" -outform DER -out "$2"; }

make_ca SampleCA "/C=CN/O=BJCA Sample/CN=Sample Test CA"
make_ca OtherCA "/C=CN/O=Other Sample/CN=Other Test CA"

# server containers: <container> <keytype>; keytype 1 uses one key pair for both uses
container() {
  local c=$1 dir="$root/Cert/$1" use
  mkdir -p "$dir"
  for use in Signature Encipherment; do
    if [ "$use" = Encipherment ] && [ "$2" = 1 ]; then
      cp "$c-Signature.pem" "$c-Encipherment.pem"; cp "$c-Signature.key.pem" "$c-Encipherment.key.pem"
    else
      issue SampleCA "$c-$use" "/C=CN/O=BJCA Sample/CN=$c $use" server
    fi
    der "$c-$use.pem" "$dir/$c-$use.der"
    openssl pkcs8 -topk8 -nocrypt -in "$c-$use.key.pem" -outform DER -out "$dir/$c-$use.key"
    openssl pkcs12 -export -in "$c-$use.pem" -inkey "$c-$use.key.pem" -name "$c" -passout "pass:$pass" \
      -out "$dir/$c-$use.pfx"
  done
  keytool -importkeystore -noprompt -srckeystore "$dir/$c-Encipherment.pfx" -srcstoretype PKCS12 \
    -srcstorepass "$pass" -srcalias "$c" -destkeystore "$dir/$c-Encipherment.jks" -deststoretype JKS \
    -deststorepass "$pass" -destkeypass "$pass" -destalias "$c" 2>/dev/null
}
container SoftCert 2
container JksCert 1
container DeviceCert 1
container HardCert 2

# the configuration, and each application's trust file: an envelope to the application's
# encipherment certificate whose content is the base64 .p7b of its trusted CA
cp "$here/../src/main/resources/BJCA_ServerConfig.xml" "$root/"
openssl crl2pkcs7 -nocrl -certfile SampleCA/cert.pem -outform DER -out "$root/sample/ca.p7b"
openssl crl2pkcs7 -nocrl -certfile OtherCA/cert.pem -outform DER -out "$root/sample/otherca.p7b"
base64 -w0 "$root/sample/ca.p7b" > trust.txt
sed -n 's/.*<webapp name="\([^"]*\)" container="\([^"]*\)".*/\1 \2/p' "$root/BJCA_ServerConfig.xml" |
while read -r app c; do
  openssl cms -encrypt -binary -des3 -in trust.txt -outform DER -out "$app.p7" "$c-Encipherment.pem"
  base64 -w0 "$app.p7" > "$root/Trust/p7b/$app"
done

# user certificates: valid, revoked, carrying the prohibited uniq id, and one of a CA no
# application trusts
UNIQID=U1001 issue SampleCA user-valid "/C=CN/O=BJCA Sample/CN=Valid User" user
UNIQID=U1002 issue SampleCA user-revoked "/C=CN/O=BJCA Sample/CN=Revoked User" user
UNIQID=U9999 issue SampleCA user-prohibited "/C=CN/O=BJCA Sample/CN=Prohibited User" user
UNIQID=U1003 issue OtherCA user-otherca "/C=CN/O=Other Sample/CN=Other User" user
for u in user-valid user-revoked user-prohibited user-otherca; do der "$u.pem" "$root/sample/$u.der"; done
der SampleCA/cert.pem "$root/sample/ca.der"
der OtherCA/cert.pem "$root/sample/otherca.der"

openssl ca -batch -config SampleCA/ca.cnf -revoke user-revoked.pem 2>/dev/null
openssl ca -batch -config SampleCA/ca.cnf -gencrl -out crl.pem 2>/dev/null
openssl crl -in crl.pem -outform DER -out "$root/Trust/crl/SampleCA.crl"
openssl ca -batch -config OtherCA/ca.cnf -gencrl -out other.pem 2>/dev/null
openssl crl -in other.pem -outform DER -out "$root/sample/otherca.crl"
echo "sample root made in $root"
