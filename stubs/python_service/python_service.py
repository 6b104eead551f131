"""Stand-in for the Python code-execution service that runs beside an on-premise SAWS (another program, not part of
this repository). It answers POST /code-execution/python with {"code", "function", "function_call",
"function_params"}: it runs the code with python3, with function_params bound to a dict of that name, then the
function call (or function(**function_params)), and answers with what the run prints.
Start: python3 stubs/python_service/python_service.py [port, default 8185]
"""
import json
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class CodeExecution(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        call = request.get("function_call") or "%s(**function_params)" % request["function"]
        program = "import json\nfunction_params = json.loads(%r)\n%s\nresult = %s\nprint(result if isinstance(result, str) else json.dumps(result))\n" % (
            json.dumps(request.get("function_params") or {}), request.get("code") or "", call)
        run = subprocess.run([sys.executable, "-c", program], capture_output=True, text=True, timeout=120)
        answer = (run.stdout if run.returncode == 0 else run.stderr).strip().encode()
        self.send_response(200 if run.returncode == 0 else 500)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8185), CodeExecution).serve_forever()
